/*
 * Stores one hall-of-fame entry, a tournament's champion and runner-up, as an immutable record.
 * The two shorter constructors chain down to the full one, the compact constructor normalizes the
 * values, and paraJson and deJson convert it to and from Gson JSON.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonObject;

import java.util.UUID;

/** Entrada do hall: campeão e vice de um torneio. {@code tipo}: 0 oficial, 1 comunidade. */
public record HallEntrada(int torneioId, String torneioNome, UUID campeao, String campeaoNome,
                          UUID vice, String viceNome, long quandoMs, String presetChave, int participantes,
                          byte tipo, String anfitriao, long lumens) {

    public HallEntrada {
        torneioNome = torneioNome == null ? "" : torneioNome;
        campeaoNome = campeaoNome == null ? "" : campeaoNome;
        viceNome = viceNome == null ? "" : viceNome;
        presetChave = presetChave == null ? "" : presetChave;
        // Any tipo other than 1 is forced to 0 (2 becomes 0), so comunidade only ever sees the two
        // known kinds.
        tipo = tipo == 1 ? (byte) 1 : (byte) 0;
        anfitriao = anfitriao == null ? "" : anfitriao;
        lumens = Math.max(0L, lumens);
    }

    /** Compat (sem prêmio). */
    public HallEntrada(int torneioId, String torneioNome, UUID campeao, String campeaoNome, UUID vice,
                       String viceNome, long quandoMs, String presetChave, int participantes, byte tipo,
                       String anfitriao) {
        // Fills lumens with 0; the nine-argument form in turn calls this one with tipo 0 and an
        // empty anfitriao.
        this(torneioId, torneioNome, campeao, campeaoNome, vice, viceNome, quandoMs, presetChave,
                participantes, tipo, anfitriao, 0L);
    }

    /** Compat (oficial, sem anfitrião, sem prêmio). */
    public HallEntrada(int torneioId, String torneioNome, UUID campeao, String campeaoNome, UUID vice,
                       String viceNome, long quandoMs, String presetChave, int participantes) {
        this(torneioId, torneioNome, campeao, campeaoNome, vice, viceNome, quandoMs, presetChave,
                participantes, (byte) 0, "");
    }

    public boolean comunidade() {
        return tipo == 1;
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("torneio", torneioId);
        // The tournament name is stored under the key nome, not torneioNome.
        o.addProperty("nome", torneioNome);
        // A null UUID is written as an empty string, and deJson drops any entry whose campeao
        // cannot be read as a UUID.
        o.addProperty("campeao", campeao == null ? "" : campeao.toString());
        o.addProperty("campeaoNome", campeaoNome);
        o.addProperty("vice", vice == null ? "" : vice.toString());
        o.addProperty("viceNome", viceNome);
        o.addProperty("quando", quandoMs);
        o.addProperty("preset", presetChave);
        o.addProperty("participantes", participantes);
        // Only community entries carry tipo and anfitriao; an official entry omits both and
        // reloads as tipo 0 with an empty anfitriao.
        if (comunidade()) {
            o.addProperty("tipo", "comunidade");
            o.addProperty("anfitriao", anfitriao);
        }
        // A prize of 0 is left out and reads back as 0.
        if (lumens > 0L) o.addProperty("lumens", lumens);
        return o;
    }

    public static HallEntrada deJson(JsonObject o) {
        UUID c = Json.uuid(o, "campeao");
        if (c == null) return null;
        // tipo is stored as text: only the exact string comunidade maps to 1, and anything else or
        // a missing key maps to 0.
        byte tipo = "comunidade".equals(Json.str(o, "tipo", "oficial")) ? (byte) 1 : (byte) 0;
        return new HallEntrada(Json.inteiro(o, "torneio", 0), Json.str(o, "nome", ""),
                c, Json.str(o, "campeaoNome", ""),
                Json.uuid(o, "vice"), Json.str(o, "viceNome", ""),
                Json.longo(o, "quando", 0L), Json.str(o, "preset", ""),
                Json.inteiro(o, "participantes", 0), tipo, Json.str(o, "anfitriao", ""),
                Json.longo(o, "lumens", 0L));
    }
}
