package com.dragonminez.champions.torneio.servidor.dominio;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Estado do torneio. O {@code codigo} é o valor numérico persistido.
 */
public enum EstadoTorneio {

    /** Criado, ainda fora do ar. */
    RASCUNHO((byte) 0),
    /** Aberto para inscrição. */
    INSCRICOES((byte) 1),
    /** Confirmação de presença. */
    CHECKIN((byte) 2),
    /** Sorteio do chaveamento. */
    SORTEIO((byte) 3),
    EM_ANDAMENTO((byte) 4),
    /** Pausado — volta a {@link #EM_ANDAMENTO} ou cancela. */
    PAUSADO((byte) 5),
    FINALIZADO((byte) 6),
    CANCELADO((byte) 7);

    /** Código numérico do estado. */
    public final byte codigo;

    EstadoTorneio(byte codigo) {
        this.codigo = codigo;
    }

    /** Ainda "em jogo" — não terminou nem foi cancelado. */
    public boolean ativo() {
        return this != FINALIZADO && this != CANCELADO;
    }

    /** Sorteio, andamento ou pausa. */
    public boolean emCurso() {
        return this == SORTEIO || this == EM_ANDAMENTO || this == PAUSADO;
    }

    /** Check-in ou inscrições abertas. */
    public boolean preparacao() {
        return this == INSCRICOES || this == CHECKIN;
    }

    public boolean terminal() {
        return !ativo();
    }

    /** Transição permitida na máquina de estados. */
    public boolean podeIrPara(EstadoTorneio novo) {
        // Terminal states refuse every move, including CANCELADO. Staying in the same state is
        // never a transition.
        if (novo == null || novo == this || terminal()) return false;
        if (novo == CANCELADO) return true; // cancelar é sempre possível enquanto ativo
        return switch (this) {
            case RASCUNHO -> novo == INSCRICOES;
            case INSCRICOES -> novo == CHECKIN || novo == SORTEIO;
            // CHECKIN may reopen INSCRICOES, and INSCRICOES may skip check-in straight to SORTEIO.
            case CHECKIN -> novo == SORTEIO || novo == INSCRICOES;
            case SORTEIO -> novo == EM_ANDAMENTO || novo == PAUSADO;
            // FINALIZADO is reachable only from EM_ANDAMENTO.
            case EM_ANDAMENTO -> novo == PAUSADO || novo == FINALIZADO;
            case PAUSADO -> novo == EM_ANDAMENTO;
            default -> false;
        };
    }

    /** Conjunto de estados alcançáveis a partir deste. */
    public Set<EstadoTorneio> proximos() {
        Set<EstadoTorneio> r = EnumSet.noneOf(EstadoTorneio.class);
        // Derived from podeIrPara, so terminal states give an empty set and every active state
        // includes CANCELADO.
        for (EstadoTorneio e : values()) if (podeIrPara(e)) r.add(e);
        return r;
    }

    /** Chave canônica de tradução ({@code torneio.estado.*}). */
    public String chaveLang() {
        return "torneio.estado." + name().toLowerCase(Locale.ROOT);
    }

    /** Estado com o código dado, ou {@link #RASCUNHO} se nenhum corresponder. */
    public static EstadoTorneio porCodigo(byte codigo) {
        // An unknown code falls back to RASCUNHO, never null.
        for (EstadoTorneio e : values()) if (e.codigo == codigo) return e;
        return RASCUNHO;
    }

    /**
     * First matches the name, ignoring case and surrounding spaces, then tries a numeric code. "4"
     * gives EM_ANDAMENTO and "99" gives RASCUNHO, while non-numbers and values outside the byte
     * range, such as "300", give null.
     */
    public static EstadoTorneio porNome(String nome) {
        if (nome == null || nome.isBlank()) return null;
        String n = nome.trim().toUpperCase(Locale.ROOT);
        for (EstadoTorneio e : values()) if (e.name().equals(n)) return e;
        try {
            return porCodigo(Byte.parseByte(n));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
