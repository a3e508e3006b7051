/*
 * Takes a per-frame snapshot of the client's divine state into fields, and the PainelLeitura
 * getters then return those fields, so panel logic reads the same values for the whole frame.
 * capturar fills the snapshot from a PacoteEstado and DivinoCliente. congelar only moves the clock
 * forward and drops the held flag, so the last values stay readable while no state arrives.
 */
package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.cliente.DomTecla;
import com.dragonminez.champions.divino.rede.PacoteEstado;
import com.dragonminez.champions.divino.visual.logica.PainelLeitura;

import net.minecraft.client.Minecraft;

/** Dados vivos lidos do cliente. */
final class LeituraJogo implements PainelLeitura {

    /**
     * Capacity is fixed at 24, so entries past that count in the packet are never exposed.
     */
    private final long[] valores = new long[24];
    private int quantidade;
    private int kit;
    private long dom;
    private boolean segurando;
    private int evCodigo, evA, evB;
    /**
     * Starting at half of Long.MIN_VALUE keeps agora - evEm inside long range for ordinary
     * millisecond clocks.
     */
    private long evEm = Long.MIN_VALUE / 2;
    private long agora;

    void capturar(PacoteEstado estado, Minecraft mc, long agora) {
        this.agora = agora;
        // The packet only decides how many entries there are; each value itself comes from
        // DivinoCliente.falta(i).
        quantidade = Math.min(valores.length, estado.valores().length);
        for (int i = 0; i < quantidade; i++) valores[i] = DivinoCliente.falta(i);
        kit = estado.kit();
        dom = DivinoCliente.domFaltaMs();
        segurando = DomTecla.segurando();

        DivinoCliente.Evento evento = DivinoCliente.ultimoEvento();
        // An event is kept only if its code is at least 100, its race matches the packet's race,
        // and its entity matches mc.f_91074_'s m_19879_(). Otherwise evCodigo 0 means there is no
        // event.
        if (evento != null && evento.codigo() >= 100
                && estado.raca().equals(evento.raca())
                && mc.f_91074_ != null && evento.entidade() == mc.f_91074_.m_19879_()) {
            evCodigo = evento.codigo();
            evA = evento.valorA();
            evB = evento.valorB();
            evEm = evento.emMs();
        } else evCodigo = 0;
    }

    void congelar(long agora) {
        this.agora = agora;
        segurando = false;
    }

    @Override public int tamanho() { return quantidade; }
    @Override public long falta(int indice) { return indice >= 0 && indice < quantidade ? valores[indice] : 0L; }
    @Override public int kit() { return kit; }
    @Override public long domFaltaMs() { return dom; }
    @Override public boolean domSegurando() { return segurando; }
    @Override public int eventoCodigo() { return evCodigo; }
    @Override public int eventoA() { return evA; }
    @Override public int eventoB() { return evB; }
    /**
     * With no event the age is Long.MAX_VALUE. Otherwise, for example, emMs 1000 and agora 1250
     * give 250, and a clock behind the event clamps to 0.
     */
    @Override public long eventoIdadeMs() { return evCodigo == 0 ? Long.MAX_VALUE : Math.max(0L, agora - evEm); }
}
