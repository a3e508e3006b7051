/*
 * Turns a DsEstadoS2C packet into an immutable record: byte codes for system, phase, room types
 * and room situations become enums through their de methods, and the client tick of arrival is
 * kept in recebido. The instance methods only read the record's fields. VAZIO is built the same
 * way from DsEstadoS2C.vazio() at tick 0.
 */
package com.dragonminez.champions.desafios.cliente;

import com.dragonminez.champions.desafios.comum.DsFase;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.comum.DsSituacaoSala;
import com.dragonminez.champions.desafios.comum.DsTipo;
import com.dragonminez.champions.desafios.rede.DsEstadoS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Snapshot imutável do {@link DsEstadoS2C}, já convertido pros enums. */
public record DsEstado(UUID corrida, DsSistema sistema, String catalogo, String arena, int tier, long semente,
                       DsFase fase, long inicioFase, int duracaoFase, int tickTeleporte,
                       int indice, List<DsTipo> tipos, List<DsSituacaoSala> situacao, List<String> mutadores,
                       String tema, int corTema, String musica, boolean pvp, int jogadores,
                       int tempoDecorrido, int tempoPar, int tempoLimite,
                       int chefeEntidade, String chefeId, String chefeNome, int chefeFase, int chefeFases,
                       boolean curta, String cena, long recebido) {

    /**
     * The agora argument is stored as recebido, so snapshots can be compared by when they arrived
     * on the client rather than by server time.
     */
    public static DsEstado de(DsEstadoS2C p, long agora) {
        List<DsTipo> tipos = new ArrayList<>(p.tipos().length);
        for (byte t : p.tipos()) tipos.add(DsTipo.de(t));
        List<DsSituacaoSala> situacao = new ArrayList<>(p.situacao().length);
        for (byte s : p.situacao()) situacao.add(DsSituacaoSala.de(s));
        // List.copyOf makes tipos and situacao unmodifiable and throws if a mapped element is
        // null; mutadores is passed through as received.
        return new DsEstado(p.corrida(), DsSistema.de(p.sistema()), p.catalogo(), p.arena(), p.tier(), p.semente(),
                DsFase.de(p.fase()), p.inicioFase(), p.duracaoFase(), p.tickTeleporte(),
                p.indice(), List.copyOf(tipos), List.copyOf(situacao), p.mutadores(), p.tema(), p.corTema(),
                p.musica(), p.pvp(), p.jogadores(), p.tempoDecorrido(), p.tempoPar(), p.tempoLimite(),
                p.chefeEntidade(), p.chefeId(), p.chefeNome(), p.chefeFase(), p.chefeFases(),
                p.curta(), p.cena(), agora);
    }

    /** Estado vazio: o estado padrão do cliente fora de desafio. */
    public static final DsEstado VAZIO = de(DsEstadoS2C.vazio(), 0L);

    /** Há um desafio ativo. */
    public boolean ativa() {
        return fase.ativa();
    }

    /** É do sistema RIFT. */
    public boolean rift() {
        return sistema == DsSistema.RIFT;
    }

    public int total() {
        // Valid values of indice run from 0 to total() - 1.
        return tipos.size();
    }

    public DsTipo tipoAtual() {
        // Any out-of-range index, such as -1, or 3 with three types, yields NENHUM instead of
        // throwing.
        return (indice >= 0 && indice < tipos.size()) ? tipos.get(indice) : DsTipo.NENHUM;
    }

    public boolean temChefe() {
        // A negative entity id means no boss, while 0 counts as a boss.
        return chefeEntidade >= 0;
    }

    /** Em cena: há uma cena nomeada ou a fase é cinemática. */
    public boolean emCena() {
        return !cena.isEmpty() || fase.cinematica();
    }

    /** Tempo restante no cronômetro da arena em ticks (nunca negativo). */
    public int tempoRestante() {
        // For example, a limit of 600 with 650 elapsed gives 0, and 200 elapsed gives 400.
        return Math.max(0, tempoLimite - tempoDecorrido);
    }
}
