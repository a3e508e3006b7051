package com.dragonminez.champions.torneio.servidor.dominio;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Unidade de sorteio do bracket: 1 jogador em SOLO ou uma DUPLA de parceiros (cada dupla sorteia
 * como um competidor só — {@code poder} é a soma dos dois), com os membros em ordem canônica
 * (menor UUID primeiro).
 *
 * <p>Para a dupla o {@code id} é o menor dos dois UUIDs e {@code chaves} leva
 * {@code "c:"+clã} e {@code "i:"+ipHash} de ambos.
 */
public record Unidade(UUID id, String nome, BigInteger poder, long quando,
                      List<String> chaves, List<UUID> membros, boolean falso) {

    /**
     * The lists are copied so the record cannot change through the caller's lists. List.copyOf
     * rejects null elements with an exception.
     */
    public Unidade {
        nome = nome == null ? "" : nome;
        poder = poder == null ? BigInteger.ZERO : poder;
        chaves = chaves == null ? List.of() : List.copyOf(chaves);
        // membros nulos/vazios: o próprio id é o único membro
        membros = membros == null || membros.isEmpty() ? List.of(id) : List.copyOf(membros);
    }

    /** Unidade de um jogador só. */
    public static Unidade de(Inscricao i) {
        return new Unidade(i.uuid, i.nome, i.poder, i.quandoMs,
                chavesDe(List.of(i)), List.of(i.uuid), i.falso);
    }

    /**
     * Dupla de parceiros (id canônico = menor UUID). {@code falso} só se AMBOS forem falsos.
     */
    public static Unidade dupla(Inscricao x, Inscricao y) {
        // Ordering by UUID makes dupla(x, y) and dupla(y, x) produce the same unit. On equal
        // UUIDs, x is taken as a.
        Inscricao a = x.uuid.compareTo(y.uuid) <= 0 ? x : y;
        Inscricao b = (a == x) ? y : x;
        // A null power counts as zero, so 300 plus null gives 300.
        BigInteger p = (a.poder == null ? BigInteger.ZERO : a.poder)
                .add(b.poder == null ? BigInteger.ZERO : b.poder);
        // quando is the later of the two sign-up times.
        return new Unidade(a.uuid, nomeDupla(a.nome, b.nome), p,
                Math.max(a.quandoMs, b.quandoMs), chavesDe(List.of(a, b)),
                List.of(a.uuid, b.uuid), a.falso && b.falso);
    }

    public static String nomeDupla(String a, String b) {
        return a + " & " + b;
    }

    /** {@code "c:"+clã} e {@code "i:"+ipHash} não-vazios de cada membro, sem repetição. */
    static List<String> chavesDe(List<Inscricao> l) {
        // The set merges keys the partners share, so one clan yields a single "c:" entry, and it
        // keeps insertion order.
        Set<String> s = new LinkedHashSet<>();
        for (Inscricao i : l) {
            if (i.cla != null && !i.cla.isEmpty()) s.add("c:" + i.cla);
            if (i.ipHash != null && !i.ipHash.isEmpty()) s.add("i:" + i.ipHash);
        }
        return new ArrayList<>(s);
    }

    /** Acrescenta uma chave, se ainda não estiver presente. */
    public Unidade comChave(String chave) {
        List<String> l = new ArrayList<>(chaves);
        // Duplicates are ignored. This unit is left unchanged and a new one is returned.
        if (!l.contains(chave)) l.add(chave);
        return new Unidade(id, nome, poder, quando, l, membros, falso);
    }

    /** Se as duas unidades têm alguma chave em comum. */
    public boolean conflita(Unidade o) {
        // Only the same instance is skipped. An equal copy that has keys does conflict.
        if (o == null || o == this) return false;
        for (String k : chaves) if (o.chaves.contains(k)) return true;
        return false;
    }
}
