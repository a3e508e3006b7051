/*
 * Hands each server packet of the armas system to its client handler. A null packet is ignored,
 * and any RuntimeException from a handler is logged rather than passed on, so one bad packet does
 * not break packet handling.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.rede.ArmasConfigS2C;
import com.dragonminez.champions.armas.rede.ArmasEstadoS2C;
import com.dragonminez.champions.armas.rede.ArmasEstilosS2C;
import com.dragonminez.champions.armas.rede.ArmasEventoS2C;

/** Pacotes do servidor → tratadores no cliente. */
public final class ArmasClienteNet {

    private ArmasClienteNet() {}

    /**
     * @param msg o pacote
     */
    public static void evento(ArmasEventoS2C msg) {
        // Events that arrive while ArmasCliente.dados() is still null are dropped, not queued.
        if (msg == null || ArmasCliente.dados() == null) return;
        try { ArmasEventos.doServidor(msg); }
        catch (RuntimeException e) { ArmasCliente.LOG.error("[armas] erro nos eventos do servidor", e); }
    }

    /**
     * @param msg o pacote
     */
    public static void estado(ArmasEstadoS2C msg) {
        if (msg == null) return;
        try { ArmasCliente.aoRetrato(msg); }
        catch (RuntimeException e) { ArmasCliente.LOG.error("[armas] erro no retrato", e); }
    }

    /**
     * @param msg o pacote
     */
    public static void config(ArmasConfigS2C msg) {
        if (msg == null) return;
        // The config is applied first, so aoConfig sees the new values; if doServidor throws,
        // aoConfig is skipped.
        try { ArmasConfig.doServidor(msg); ArmasCliente.aoConfig(); }
        catch (RuntimeException e) { ArmasCliente.LOG.error("[armas] erro na configuração", e); }
    }

    /**
     * @param msg o pacote
     */
    public static void estilos(ArmasEstilosS2C msg) {
        if (msg == null) return;
        try { ArmasCliente.aoEstilos(msg); }
        catch (RuntimeException e) { ArmasCliente.LOG.error("[armas] erro nos estilos", e); }
    }
}
