package com.dragonminez.champions.fauna.espaco.entidade;

import java.util.List;

/**
 * A definicao de um corpo de entidade: o tamanho da caixa, as partes, os pontos fracos (cada um preso a um osso)
 * e os clipes de animacao.
 */
public record CorpoDef(
        String id,
        Porte porte,
        float nucleoLargura,
        float nucleoAltura,
        float raio,
        float[] caixa,
        List<Parte> partes,
        List<Ponto> pontos,
        List<Clipe> clipes
) {
    public enum Porte { PEQUENA, REMADOR, MEDIA, GRANDE }

    public record Parte(float x, float y, float z, float largura, float altura) {}

    /** Um ponto fraco amarrado a um osso. */
    public record Ponto(String osso, float x, float y, float z, float tamanho) {}

    /** Um clipe de animacao: o nome exato, o tempo em segundos e se repete. */
    public record Clipe(String nome, float duracao, boolean laco) {}

    /** Tem partes ou pontos fracos. */
    public boolean grande() {
        // Depends on the lists, not on porte: a GRANDE with no parts or points returns false, and
        // any porte with points returns true.
        return !partes.isEmpty() || !pontos.isEmpty();
    }

    public boolean media() {
        return porte == Porte.MEDIA;
    }

    /** O clipe pelo nome exato, ou null se o corpo nao o tem. */
    public Clipe clipe(String nome) {
        // Exact, case-sensitive match by linear scan. With repeated names, the first one wins.
        for (Clipe c : clipes) if (c.nome().equals(nome)) return c;
        return null;
    }

    public boolean temClipe(String nome) {
        return clipe(nome) != null;
    }

    /** A duracao do clipe em milissegundos, ou o padrao se ele nao existe. */
    public long clipeMs(String nome, long padrao) {
        Clipe c = clipe(nome);
        // A clip of 1.25 s gives 1250 ms.
        return c == null ? padrao : Math.round(c.duracao() * 1000.0);
    }

    /** O indice do ponto de um osso, ou -1. */
    public int ponto(String osso) {
        for (int i = 0; i < pontos.size(); i++) if (pontos.get(i).osso().equals(osso)) return i;
        return -1;
    }
}
