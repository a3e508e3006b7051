/*
 * Holds the client's fauna drawing parameters in static fields, which getters read. Class load and
 * every call to aplicar first reset them through padrao. aplicar then overwrites only the fields
 * whose JSON value has the expected shape and type. Each field is replaced as a whole object or
 * array, never changed in place. lod maps a Porte to one of four distance triples.
 */
package com.dragonminez.champions.fauna.espaco.cliente;

import com.dragonminez.champions.fauna.espaco.Porte;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Parâmetros do desenho da fauna vindos do servidor (seção {@code desenho} da configuração,
 * mandada como evento). Antes do primeiro evento e depois de sair do mundo valem os padrões,
 * os mesmos da FaunaDesenhoConfig.
 */
public final class DesenhoParametros {
    private DesenhoParametros() {
    }

    /** Distâncias de troca de nível: modelo → meia → imagem → nada. */
    public record Lod(float modelo, float meia, float imagem) {
    }

    private static volatile Lod pequena, remador, media, grande;
    private static volatile int centelhas, cartaoMs;
    private static volatile double centelhasAlcance, pisoVida;
    private static volatile boolean luzSol, fxNovos, cartao;
    private static volatile float histerese;
    private static volatile float[][] profundezas;

    static {
        // Loading the class sets the defaults, so getters called before any event already return
        // usable values.
        padrao();
    }

    /** Volta tudo ao padrão. */
    public static void padrao() {
        pequena = new Lod(48, 96, 160);
        remador = new Lod(160, 320, 512);
        media = new Lod(80, 128, 512);
        grande = new Lod(256, 512, 1024);
        centelhas = 300;
        centelhasAlcance = 96;
        pisoVida = -9000;
        cartaoMs = 6500;
        luzSol = true;
        histerese = 0.06f;
        fxNovos = false;
        cartao = true;
        profundezas = new float[][]{{-1500, 0.16f}, {-3000, 0.30f}, {-4500, 0.43f},
                {-6000, 0.54f}, {-7500, 0.63f}, {-9000, 0.70f}};
    }

    /** Aplica o texto JSON do evento sobre o padrão; campos ausentes ou inválidos ficam no padrão. */
    static void aplicar(String texto) {
        // Resetting first makes any field missing from this event fall back to its default, not to
        // the value left by an earlier event.
        padrao();
        JsonObject o;
        try {
            // A null text is parsed as an empty string. That does not yield an object, so the
            // method returns with every field at its default.
            JsonElement e = JsonParser.parseString(texto == null ? "" : texto);
            if (!e.isJsonObject()) return;
            o = e.getAsJsonObject();
        } catch (RuntimeException invalido) {
            return;
        }
        if (o.has("lod") && o.get("lod").isJsonObject()) {
            JsonObject l = o.getAsJsonObject("lod");
            pequena = lod(l.get("pequena"), pequena);
            remador = lod(l.get("remador"), remador);
            media = lod(l.get("media"), media);
            grande = lod(l.get("grande"), grande);
        }
        // Only JSON numbers are accepted, and the cast to int truncates: 6500.9 becomes 6500. A
        // string such as "300" is ignored.
        centelhas = (int) num(o, "centelhas", centelhas);
        centelhasAlcance = num(o, "centelhasAlcance", centelhasAlcance);
        pisoVida = num(o, "pisoVida", pisoVida);
        cartaoMs = (int) num(o, "cartaoMs", cartaoMs);
        histerese = (float) num(o, "histerese", histerese);
        luzSol = bool(o, "luzSol", luzSol);
        fxNovos = bool(o, "fxNovos", fxNovos);
        cartao = bool(o, "cartao", cartao);
        if (o.has("profundezas") && o.get("profundezas").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("profundezas");
            // The table is sized for every element, and n counts only the accepted rows. copyOf
            // then trims the unused tail.
            float[][] p = new float[a.size()][];
            int n = 0;
            for (JsonElement g : a) {
                if (!g.isJsonArray() || g.getAsJsonArray().size() < 2) continue;
                try {
                    p[n++] = new float[]{g.getAsJsonArray().get(0).getAsFloat(), g.getAsJsonArray().get(1).getAsFloat()};
                } catch (RuntimeException invalido) {
                    // The index n++ is evaluated before the row is built, so a failing getAsFloat
                    // has already advanced n. This undoes that step. With
                    // [[-1500,0.1],["x",1],[5]], the second row fails and the third is too short,
                    // so the table keeps one row.
                    n--;
                }
            }
            profundezas = java.util.Arrays.copyOf(p, n);
        }
    }

    /** Lod do porte: PASSIVO (o remador) tem o seu; poeira e colosso não têm. */
    public static Lod lod(Porte porte) {
        // Only PEQUENA, PASSIVO, MEDIA and GRANDE have thresholds. null and every other size
        // return null, so callers must check for it.
        if (porte == null) return null;
        return switch (porte) {
            case PEQUENA -> pequena;
            case PASSIVO -> remador;
            case MEDIA -> media;
            case GRANDE -> grande;
            default -> null;
        };
    }

    public static float histerese() { return histerese; }

    public static int centelhas() { return centelhas; }

    public static double centelhasAlcance() { return centelhasAlcance; }

    public static double pisoVida() { return pisoVida; }

    public static int cartaoMs() { return cartaoMs; }

    public static boolean luzSol() { return luzSol; }

    public static boolean fxNovos() { return fxNovos; }

    public static boolean cartao() { return cartao; }

    public static float[][] profundezas() { return profundezas; }

    private static Lod lod(JsonElement e, Lod senao) {
        // An array with fewer than three entries, or a non-numeric entry, keeps senao, the current
        // value. Entries after the third are ignored.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return senao;
        try {
            JsonArray a = e.getAsJsonArray();
            return new Lod(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
        } catch (RuntimeException invalido) {
            return senao;
        }
    }

    private static double num(JsonObject o, String k, double senao) {
        JsonElement e = o.get(k);
        // A field that is absent or is not a JSON number returns senao unchanged.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return senao;
        return e.getAsDouble();
    }

    private static boolean bool(JsonObject o, String k, boolean senao) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) return senao;
        return e.getAsBoolean();
    }
}
