package com.dragonminez.champions.almas.guardioes;

import com.google.gson.JsonObject;

/**
 * Base de um guardião: cada valor é o maior entre o do perfil e o da tabela
 * {@code guarda} do estado efetivo, quando ela existe.
 */
public record GuardiaoBase(double vida, double golpe, double ki, double defesa) {

    public static GuardiaoBase de(JsonObject efetivo,
            double vidaPerfil, double golpePerfil, double kiPerfil, double defesaPerfil) {
        // If "guarda" is missing, null or not an object, the profile values are returned
        // unchanged.
        if (efetivo == null || !efetivo.has("guarda") || !efetivo.get("guarda").isJsonObject()) {
            return new GuardiaoBase(vidaPerfil, golpePerfil, kiPerfil, defesaPerfil);
        }
        JsonObject g = efetivo.getAsJsonObject("guarda");
        return new GuardiaoBase(max(vidaPerfil, g, "vida"), max(golpePerfil, g, "golpe"),
                max(kiPerfil, g, "ki"), max(defesaPerfil, g, "defesa"));
    }

    private static double max(double perfil, JsonObject g, String campo) {
        // A missing field keeps the profile value, and a smaller table value never lowers it.
        return g.has(campo) ? Math.max(perfil, g.get(campo).getAsDouble()) : perfil;
    }
}
