package com.dragonminez.champions.dragon.cena.cliente;

import com.dragonminez.champions.sagasuper.navio.cliente.NavioEsferasCliente;
import com.google.gson.JsonObject;

/**
 * Guarda o último pacote de cada caça (navio e MS1) e repassa a
 * {@link NavioEsferasCliente} só a que vale.
 */
public final class EsferasMissaoCliente {
    private EsferasMissaoCliente() {}

    /**
     * Both start empty so vale always has something to return before any packet arrives.
     */
    private static JsonObject navio = new JsonObject();
    private static JsonObject ms1 = new JsonObject();

    /** Recebe, guarda e repassa a que vale. */
    public static void receber(JsonObject obj) {
        // A packet without "fonte", or with any other value, counts as the ship hunt.
        boolean ehMs1 = obj.has("fonte") && "ms1".equals(obj.get("fonte").getAsString());
        JsonObject copia = obj.deepCopy();
        copia.remove("fonte");
        copia.remove("pego");
        if (ehMs1) ms1 = copia; else navio = copia;

        // "pego" só acompanha quando a caça que vale é a que acabou de chegar.
        JsonObject dona = vale(navio, ms1);
        JsonObject achada = dona.deepCopy();
        // This is an identity check, so "pego" is forwarded only when the hunt just stored is the
        // one in force.
        if (dona == copia && obj.has("pego")) achada.add("pego", obj.get("pego"));
        NavioEsferasCliente.receber(achada);
    }

    /**
     * A caça do navio vale se tiver pontos; senão, a do MS1.
     */
    public static JsonObject vale(JsonObject navio, JsonObject ms1) {
        // The ship hunt wins whenever it has at least one point, even if MS1 also has points.
        if (temPontos(navio)) return navio;
        return ms1;
    }

    static boolean temPontos(JsonObject obj) {
        return obj != null
            && obj.has("pts") && obj.get("pts").isJsonArray()
            && obj.getAsJsonArray("pts").size() > 0;
    }
}
