package com.dragonminez.champions.arenas.comum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Os membros de uma batalha: quem segue dentro, quem se desconectou e até quando pode voltar,
 * e quem só observa.
 */
public final class MembrosReserva {

    /** Resultado de uma reconexão. */
    public enum Volta { RECOLOCAR, PONTO_DE_RETORNO, NAO_E_MEMBRO }

    /** ATIVO ⇄ DESCONECTADO; quem expira é removido de vez. */
    public enum Estado {
        ATIVO, DESCONECTADO
    }

    /** Estado de um membro; {@link #voltaAte} carimbado quando desconecta. */
    public static final class Membro {
        public final UUID id;
        Estado estado = Estado.ATIVO;
        long voltaAte;
        public boolean koReportado;
        public long protegidoAte;
        public UUID ultimoAtacante;
        public long ultimoAtaqueEm;
        public long ultimoAvisoLimites;

        Membro(UUID id) { this.id = id; }

        public Estado estado() { return estado; }

        /** Quando desconectou, o relógio (ms) em que o prazo vence; 0 enquanto está ativo. */
        public long voltaAte() { return voltaAte; }
    }

    private final Map<UUID, Membro> membros = new LinkedHashMap<>();
    /** Quem só observa a batalha. */
    private final Set<UUID> observadores = new LinkedHashSet<>();

    /** Entra (ou volta a estar) como ativo, com o prazo limpo. */
    public Membro entrar(UUID id) {
        // A player is never both member and observer: entrar removes the observer mark, and
        // observar removes the membership.
        this.observadores.remove(id); // quem observava deixa de observar
        // Coming back keeps the same Membro object, so koReportado, protegidoAte and the other
        // public fields survive.
        Membro m = membros.computeIfAbsent(id, Membro::new);
        m.estado = Estado.ATIVO;
        m.voltaAte = 0L;
        return m;
    }

    /**
     * Marca o membro ativo como desconectado até {@code agora + janelaMs}. Com janela menor ou
     * igual a zero o membro é removido na hora.
     *
     * @return true se estava ativo (false = não era membro, ou já estava desconectado).
     */
    public boolean desconectar(UUID id, long agora, long janelaMs) {
        Membro m = membros.get(id);
        // A second disconnect does not move the deadline forward.
        if (m == null || m.estado != Estado.ATIVO) return false;
        if (janelaMs <= 0L) {
            membros.remove(id);
            return true;
        }
        m.estado = Estado.DESCONECTADO;
        // Example: agora 10000 and janelaMs 30000 give voltaAte 40000.
        m.voltaAte = agora + janelaMs;
        return true;
    }

    /** Dentro do prazo religa o membro; depois do prazo remove a matrícula e manda ao ponto de
     *  retorno. Membro já ativo é recolocado. */
    public Volta reconectar(UUID id, long agora) {
        Membro m = membros.get(id);
        if (m == null) return Volta.NAO_E_MEMBRO;
        if (m.estado == Estado.ATIVO) return Volta.RECOLOCAR;
        // The deadline is inclusive, so reconnecting exactly at voltaAte still returns to the
        // battle. expirar uses a strict > and agrees with this.
        if (agora <= m.voltaAte) {
            m.estado = Estado.ATIVO;
            m.voltaAte = 0L;
            return Volta.RECOLOCAR;
        }
        // Past the deadline, the member is removed here even if expirar has not run yet.
        membros.remove(id);
        return Volta.PONTO_DE_RETORNO;
    }

    /** Remove os desconectados cujo prazo venceu e devolve os ids deles. */
    public List<UUID> expirar(long agora) {
        // Ids are collected first and removed afterwards, because removing from the map while
        // iterating its values would throw ConcurrentModificationException.
        List<UUID> fora = null;
        for (Membro m : membros.values()) {
            if (m.estado == Estado.DESCONECTADO && agora > m.voltaAte) {
                if (fora == null) fora = new ArrayList<>();
                fora.add(m.id);
            }
        }
        // When nobody expired, an immutable empty list is returned.
        if (fora == null) return List.of();
        for (UUID id : fora) membros.remove(id);
        return fora;
    }

    /** Remove o membro de vez. true se era membro. */
    public boolean sair(UUID id) {
        return membros.remove(id) != null;
    }

    /** Remove o membro apenas se estiver desconectado. true se removeu. */
    public boolean esquecer(UUID id) {
        Membro m = membros.get(id);
        if (m == null || m.estado != Estado.DESCONECTADO) return false;
        membros.remove(id);
        return true;
    }

    public Membro membro(UUID id) {
        return membros.get(id);
    }

    public boolean membro(UUID id, Estado estado) {
        Membro m = membros.get(id);
        return m != null && m.estado == estado;
    }

    /** true se o membro está ativo. */
    public boolean ativo(UUID id) {
        return membro(id, Estado.ATIVO);
    }

    /** Os ids, na ordem de entrada. */
    public Set<UUID> ids() {
        // This is a snapshot copy: later changes don't show in it, and callers can't modify it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(membros.keySet()));
    }

    public List<Membro> todos() {
        return new ArrayList<>(membros.values());
    }

    public int tamanho() {
        return membros.size();
    }

    public boolean vazia() {
        return membros.isEmpty();
    }

    /** Marca um observador; quem observa deixa de ser membro. */
    public void observar(UUID id) {
        membros.remove(id);
        observadores.add(id);
    }

    /** Tira a marca de observador. true se estava marcado. */
    public boolean deixarDeObservar(UUID id) {
        return observadores.remove(id);
    }

    public boolean observa(UUID id) {
        return observadores.contains(id);
    }

    public Set<UUID> observadores() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(observadores));
    }

    /** Esvazia tudo e devolve os ids de membros e observadores. */
    public List<UUID> esvaziar() {
        // Member ids come first, then observers. No id appears twice, since entrar and observar
        // keep the two groups apart.
        List<UUID> l = new ArrayList<>(membros.keySet());
        l.addAll(observadores);
        membros.clear();
        observadores.clear();
        return l;
    }

}
