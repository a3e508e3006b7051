/*
 * Boss reference read from JSON: chefe falls back to id, then to empty, so a missing key makes
 * valido false.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

public record DsChefeRef(String chefe, String nomeClone) {

    public static DsChefeRef de(JsonObject o) {
        return new DsChefeRef(
                DsJson.str(o, "chefe", DsJson.str(o, "id", "")),
                DsJson.str(o, "clone", ""));
    }

    /** Válido quando há um chefe definido. */
    public boolean valido() {
        return !this.chefe.isBlank();
    }
}
