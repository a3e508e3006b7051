/*
 * Loads named points from a JSON file whose coordinates are relative to an anchor. The points are
 * turned into world coordinates by rotating them about the anchor in quarter turns and adding ax,
 * ay and az. ler does not throw on bad input; it returns an instance whose erro describes the
 * problem, along with any points read before a failure. ancoraDaN6 pulls the anchor values from a
 * second JSON document, and faltam, comoAncoras and vec report on or export the loaded points.
 */
package com.dragonminez.champions.natal.show.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NatalShowMarcadores {

    /**
     * yaw is NaN when the file gives none, and raio is 0 when the file gives none.
     */
    public record Ponto(String id, double x, double y, double z, double yaw, double raio) {}

    public final String dim;
    public final int ax, ay, az;
    public final int rot;
    public final Map<String, Ponto> pontos;
    /**
     * erro stays null only when parsing finished and at least one point was read.
     */
    public final String erro;

    private NatalShowMarcadores(String dim, int ax, int ay, int az, int rot,
                                Map<String, Ponto> pontos, String erro) {
        this.dim = dim; this.ax = ax; this.ay = ay; this.az = az; this.rot = rot;
        this.pontos = pontos; this.erro = erro;
    }

    public static NatalShowMarcadores vazio(String dim, String erro) {
        return new NatalShowMarcadores(dim == null ? "" : dim, 0, 0, 0, 0, Map.of(), erro);
    }

    public boolean tem(String id) { return this.pontos.containsKey(id); }

    public Ponto ponto(String id) { return id == null ? null : this.pontos.get(id); }

    public static double[] mundo(double lx, double ly, double lz, int ax, int ay, int az, int rot) {
        double x, z;
        // The rotation snaps to the nearest multiple of 90 and wraps into 0..270, so 100 becomes
        // 90, -90 becomes 270 and 45 becomes 90. At 90, local (2, 0, 3) becomes (-3, 0, 2) before
        // the anchor is added.
        switch (Math.floorMod(Math.round(rot / 90f) * 90, 360)) {
            case 90:  x = -lz; z = lx; break;
            case 180: x = -lx; z = -lz; break;
            case 270: x = lz;  z = -lx; break;
            default:  x = lx;  z = lz;  break;
        }
        return new double[]{ax + x, ay + ly, az + z};
    }

    /**
     * Gives the world x, z direction of local -Z; at rotation 90 this is (1, 0).
     */
    public static double[] norte(int rot) {
        double[] d = mundo(0, 0, -1, 0, 0, 0, rot);
        return new double[]{d[0], d[2]};
    }

    static double yawMundo(double yawLocal, int rot) {
        if (Double.isNaN(yawLocal)) return Double.NaN;
        // The snapped angle is added without wrapping, so the result can exceed 360.
        return yawLocal + Math.floorMod(Math.round(rot / 90f) * 90, 360);
    }

    public static NatalShowMarcadores ler(String json, String dim, int ax, int ay, int az, int rot) {
        if (json == null || json.isBlank()) {
            return vazio(dim, "o arquivo dos marcadores não existe ou está vazio");
        }
        JsonObject raiz;
        try {
            raiz = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return vazio(dim, "o arquivo dos marcadores não é um JSON válido");
        }
        // File order is kept, and because por uses putIfAbsent the first point with an id wins.
        // Points are read from pontos first, then from the three arrays in order, then from
        // coracao.
        Map<String, Ponto> pontos = new LinkedHashMap<>();
        try {
            JsonElement lista = raiz.get("pontos");
            if (lista != null && lista.isJsonArray()) {
                // Array entries need their own id field; in object form the key serves as the id
                // only when the entry has no id.
                for (JsonElement el : lista.getAsJsonArray()) por(pontos, el, null, ax, ay, az, rot);
            } else if (lista != null && lista.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : lista.getAsJsonObject().entrySet()) {
                    por(pontos, e.getValue(), e.getKey(), ax, ay, az, rot);
                }
            }
            for (String campo : new String[]{"fogueiras", "arenas", "veios"}) {
                JsonElement arr = raiz.get(campo);
                if (arr != null && arr.isJsonArray()) {
                    for (JsonElement el : arr.getAsJsonArray()) por(pontos, el, null, ax, ay, az, rot);
                }
            }
            if (raiz.has("coracao") && raiz.get("coracao").isJsonObject()
                    && !pontos.containsKey("coracao")) {
                por(pontos, raiz.get("coracao"), "coracao", ax, ay, az, rot);
            }
        } catch (RuntimeException e) {
            return new NatalShowMarcadores(dim == null ? "" : dim, ax, ay, az, rot,
                    Collections.unmodifiableMap(pontos), "os marcadores foram lidos só em parte: " + e);
        }
        return new NatalShowMarcadores(dim == null ? "" : dim, ax, ay, az, rot,
                Collections.unmodifiableMap(pontos),
                pontos.isEmpty() ? "nenhum ponto no arquivo dos marcadores" : null);
    }

    private static void por(Map<String, Ponto> pontos, JsonElement el, String idFora,
                            int ax, int ay, int az, int rot) {
        if (el == null || !el.isJsonObject()) return;
        JsonObject o = el.getAsJsonObject();
        String id = o.has("id") && o.get("id").isJsonPrimitive()
                ? o.get("id").getAsString() : idFora;
        if (id == null || id.isEmpty()) return;
        // Points without numeric x, y and z are skipped without an error.
        if (!num(o, "x") || !num(o, "y") || !num(o, "z")) return;
        double[] m = mundo(o.get("x").getAsDouble(), o.get("y").getAsDouble(),
                o.get("z").getAsDouble(), ax, ay, az, rot);
        double yaw = num(o, "yaw") ? yawMundo(o.get("yaw").getAsDouble(), rot) : Double.NaN;
        double raio = num(o, "raio") ? o.get("raio").getAsDouble() : 0.0;
        pontos.putIfAbsent(id, new Ponto(id, m[0], m[1], m[2], yaw, raio));
    }

    private static boolean num(JsonObject o, String chave) {
        return o.has(chave) && o.get(chave).isJsonPrimitive()
                && o.get(chave).getAsJsonPrimitive().isNumber();
    }

    /**
     * Returns {dimension, x, y, z, rotation, file}, with the numbers as Integer. Missing fields
     * become "" or 0. The result is null on blank or unparseable text, when mapa is absent, or
     * when mapa is not an object, because that cast throws and is caught.
     */
    public static Object[] ancoraDaN6(String n6Json) {
        if (n6Json == null || n6Json.isBlank()) return null;
        try {
            JsonObject raiz = JsonParser.parseString(n6Json).getAsJsonObject();
            JsonObject mapa = raiz.getAsJsonObject("mapa");
            if (mapa == null) return null;
            String dim = mapa.has("dimensao") && mapa.get("dimensao").isJsonPrimitive()
                    ? mapa.get("dimensao").getAsString() : "";
            String arquivo = mapa.has("arquivo") && mapa.get("arquivo").isJsonPrimitive()
                    ? mapa.get("arquivo").getAsString() : "";
            return new Object[]{dim, inteiro(mapa, "x"), inteiro(mapa, "y"), inteiro(mapa, "z"),
                    inteiro(mapa, "rotacao"), arquivo};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int inteiro(JsonObject o, String chave) {
        // Numbers are rounded to the nearest integer, so 12.6 gives 13; non-numeric values give 0.
        return num(o, chave) ? (int) Math.round(o.get(chave).getAsDouble()) : 0;
    }

    public List<String> faltam(Iterable<String> ids) {
        List<String> faltam = new ArrayList<>();
        for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            // Ids are reported in input order, with null, empty and repeated ids left out.
            if (!this.pontos.containsKey(id) && !faltam.contains(id)) faltam.add(id);
        }
        return faltam;
    }

    public JsonObject comoAncoras() {
        JsonObject ancoras = new JsonObject();
        for (Ponto p : this.pontos.values()) {
            // Each point becomes a member id → [x, y, z] in world coordinates.
            ancoras.add(p.id(), vec(p.x(), p.y(), p.z()));
        }
        return ancoras;
    }

    public static JsonArray vec(double x, double y, double z) {
        JsonArray v = new JsonArray();
        // Each coordinate is rounded to two decimals, so 1.236 becomes 1.24.
        v.add(Math.round(x * 100.0) / 100.0);
        v.add(Math.round(y * 100.0) / 100.0);
        v.add(Math.round(z * 100.0) / 100.0);
        return v;
    }
}
