/*
 * Static helpers for the dragon settings. cfg() creates the settings section on first use. ativo()
 * combines the server switch, the config flag and a JVM system property. estado() and status()
 * report the same settings, one as a compact JSON object and one as a chat line.
 */
package com.dragonminez.champions.colheita.amanhecer.v4;

import com.google.gson.JsonObject;

public final class AmV4Dragao {

    /**
     * Name of a system property. Only a value equal to "false", ignoring case, switches the dragon
     * off, and an unset property counts as "true".
     */
    static final String P = "dragonminez.champions.amanhecer.v4.dragao";

    private AmV4Dragao() {
    }

    public static AmV4DragaoConfig cfg() {
        AmV4Config config = AmV4Servidor.cfg();
        if (config.dragao == null) {
            config.dragao = new AmV4DragaoConfig();
        }
        return config.dragao;
    }

    /**
     * True only when the v4 server is on, the config flag is set and the property does not say
     * "false".
     */
    public static boolean ativo() {
        return AmV4Servidor.ligado() && cfg().ativo
                && !"false".equalsIgnoreCase(System.getProperty(P, "true"));
    }

    /**
     * Adds a "dragao" object with short keys. If a RuntimeException or LinkageError is thrown
     * before the add, it is logged at debug level and the caller's JSON is left without that key.
     * A negative teto is reported as 0.
     */
    public static void estado(JsonObject json) {
        try {
            AmV4DragaoConfig config = cfg();
            JsonObject obj = new JsonObject();
            obj.addProperty("ativo", ativo());
            obj.addProperty("modo", AmV4DragaoConfig.modo(config.modo));
            obj.addProperty("red", config.reduzido);
            obj.addProperty("fitas", config.fitas);
            obj.addProperty("fx", config.fx);
            obj.addProperty("cont", config.contorno);
            obj.addProperty("tex", config.textura);
            obj.addProperty("pol", config.polimento);
            obj.addProperty("teto", Math.max(0, config.teto));
            json.add("dragao", obj);
        } catch (RuntimeException | LinkageError erro) {
            AmV4Servidor.LOG.debug("[Amanhecer/v4/dragao] state field failed: {}", erro.toString());
        }
    }

    /**
     * modo is reported after passing through AmV4DragaoConfig.modo, so any stored text shows as
     * "polido" or "almas". A teto of 0 or less prints as "sem".
     */
    public static String status() {
        AmV4DragaoConfig config = cfg();
        return "dragao " + (ativo() ? "on" : "off")
                + ": modo=" + AmV4DragaoConfig.modo(config.modo)
                + " reduzido=" + config.reduzido
                + " fitas=" + config.fitas
                + " fx=" + config.fx
                + " contorno=" + config.contorno
                + " textura=" + config.textura
                + " polimento=" + config.polimento
                + " teto=" + (config.teto > 0 ? String.valueOf(config.teto) : "sem");
    }
}
