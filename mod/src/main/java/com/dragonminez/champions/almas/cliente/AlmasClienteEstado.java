/*
 * Holds the client-side copy of the soul data the server sends and hands each incoming packet on.
 * The estado packet replaces a volatile field, and projecao is stored after its embedded balance
 * rules are applied. The other packet types go straight to replaceable hook fields, whose defaults
 * do nothing.
 */
package com.dragonminez.champions.almas.cliente;

import com.dragonminez.champions.almas.rede.AlmaAvisoS2C;
import com.dragonminez.champions.almas.rede.AlmaChamadoS2C;
import com.dragonminez.champions.almas.rede.AlmaEstadoS2C;
import com.dragonminez.champions.almas.rede.AlmaPresencaS2C;
import com.dragonminez.champions.almas.rede.AlmaProjecaoS2C;

public final class AlmasClienteEstado {
    private AlmasClienteEstado() {}

    /**
     * Starts as a placeholder instead of null, so readers of estado get a value before the first
     * server packet arrives.
     */
    public static volatile AlmaEstadoS2C estado = new AlmaEstadoS2C("", 0, 0, 1, 0f, 0, 0, 0);
    public static volatile AlmaProjecaoS2C projecao = null;

    /**
     * These hooks default to no-ops, so the packet handlers below can run before any screen
     * assigns its own listener.
     */
    public static java.util.function.Consumer<AlmaChamadoS2C> aoChamado = d -> {};
    public static Runnable aoProjecao = () -> {};
    public static java.util.function.Consumer<AlmaPresencaS2C> aoPresenca = d -> {};
    public static java.util.function.Consumer<AlmaAvisoS2C> aoAviso = d -> {};

    public static void aviso(AlmaAvisoS2C dados) {
        aoAviso.accept(dados);
    }

    public static void presenca(AlmaPresencaS2C dados) {
        aoPresenca.accept(dados);
    }

    public static void estado(AlmaEstadoS2C dados) {
        estado = dados;
    }

    public static void chamado(AlmaChamadoS2C dados) {
        aoChamado.accept(dados);
    }

    public static void projecao(AlmaProjecaoS2C dados) {
        // Rules are applied before projecao is published and aoProjecao runs, so the listener
        // already sees the new balance.
        balanco(dados);
        projecao = dados;
        aoProjecao.run();
    }

    // Applies the balance rules embedded in the projection, if present and valid.
    private static void balanco(AlmaProjecaoS2C dados) {
        // A malformed JSON body, a missing class or any other runtime failure is swallowed, and
        // the projection is still stored and announced.
        try {
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(dados.json()).getAsJsonObject();
            // Without a "balanco" key the rules currently in use stay unchanged.
            if (!o.has("balanco")) return;
            com.dbchampions.core.api.model.alma.AlmaBalanco b =
                    new com.google.gson.Gson().fromJson(o.get("balanco"), com.dbchampions.core.api.model.alma.AlmaBalanco.class);
            // Rules are applied only when validar() returns an empty collection, so a balance with
            // any reported problem is ignored.
            if (b != null && b.validar().isEmpty()) com.dbchampions.core.api.model.alma.AlmaRegras.usar(b);
        } catch (RuntimeException | LinkageError ignorado) { }
    }
}
