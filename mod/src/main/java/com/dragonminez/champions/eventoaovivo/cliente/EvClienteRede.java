/*
 * Routes each server-to-client event packet to its handler by its runtime type. Clock replies go
 * to EvRelogio.pong, and the agenda, session, slot, state, arrival, path and end packets go to the
 * matching EvCliente methods, which hold the client's event state. Objects of any other type are
 * ignored.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;

/**
 * O despacho dos pacotes S2C do evento, do lado do cliente.
 */
public final class EvClienteRede {
    private EvClienteRede() {
    }

    public static void tratar(Object m) {
        // A RuntimeException thrown by any handler is logged here and not rethrown to the caller.
        try {
            if (m instanceof EvPacotes.EvRelogioS2C x) EvRelogio.pong(x);
            else if (m instanceof EvPacotes.EvAgendaS2C a) EvCliente.agenda(a);
            else if (m instanceof EvPacotes.EvSessaoS2C s) EvCliente.sessao(s);
            else if (m instanceof EvPacotes.EvVagasS2C v) EvCliente.vagas(v);
            else if (m instanceof EvPacotes.EvEstadoS2C e) EvCliente.estado(e);
            else if (m instanceof EvPacotes.EvChegadaS2C c) EvCliente.chegada(c);
            else if (m instanceof EvPacotes.EvCaminhoS2C k) EvCliente.caminho(k);
            else if (m instanceof EvPacotes.EvFimS2C f) EvCliente.fim(f);
        } catch (RuntimeException falha) {
            EvCliente.LOG.error("[EventoAoVivo] pacote no cliente", falha);
        }
    }
}
