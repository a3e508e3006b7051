package com.dragonminez.champions.colheita.amanhecer.v4;

import com.google.gson.JsonObject;

/**
 * Os quartos da v4: a ponte da fúria e a sua opção {@code leve}.
 */
public final class AmV4Noite {

    private AmV4Noite() {}

    /** A config dos quartos, criada se ainda não existir. */
    static AmV4Config.Quartos quartos() {
        AmV4Config c = AmV4Servidor.cfg();
        // Creates the section on demand inside the shared config object.
        if (c.quartos == null) c.quartos = new AmV4Config.Quartos();
        return c.quartos;
    }

    public static void estado(JsonObject v4) {
        // Replaces any existing "quartos" entry in v4 outright.
        JsonObject q = new JsonObject();
        q.addProperty("leve", quartos().leve);
        v4.add("quartos", q);
    }

    public static String status() { return "ponte da fúria (longa): leve=" + quartos().leve; }
}
