package com.dragonminez.champions.fauna.espaco.cliente;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Medidas do cartão de espécie: rótulo, nome e a regra quebrada em linhas que cabem na largura
 * máxima, com as alturas de cada linha dentro do cartão. Puro cálculo, sem desenho.
 */
final class CartaoLayout {
    private CartaoLayout() {
    }

    /** Margem esquerda do texto (a faixa do acento fica antes) e direita. */
    static final int MARGEM_ESQ = 10, MARGEM_DIR = 10;
    static final int TOPO = 6, BASE = 6;
    static final int ALTURA_ROTULO = 11, ALTURA_NOME = 13, ALTURA_REGRA = 10, ALTURA_TEXTO = 9;
    static final int LARGURA_TETO = 260, LARGURA_MIN = 120;

    /** O cartão medido. */
    record Cartao(String rotulo, String nome, List<String> regra, int largura, int altura) {
        int yRotulo() {
            return TOPO;
        }

        int yNome() {
            return TOPO + ALTURA_ROTULO;
        }

        int yRegra(int i) {
            return yNome() + ALTURA_NOME + i * ALTURA_REGRA;
        }
    }

    /** Largura máxima do cartão numa tela de largura {@code larguraTela}. */
    static int larguraMaxima(int larguraTela) {
        return Math.max(LARGURA_MIN, Math.min(LARGURA_TETO, larguraTela - 20));
    }

    static Cartao medir(String rotulo, String nome, String regra, ToIntFunction<String> largura, int maxima) {
        rotulo = rotulo == null ? "" : rotulo;
        nome = nome == null ? "" : nome;
        int util = Math.max(1, maxima - MARGEM_ESQ - MARGEM_DIR);
        List<String> linhas = quebrar(regra == null ? "" : regra, largura, util);
        int w = Math.max(largura.applyAsInt(rotulo), largura.applyAsInt(nome));
        for (String l : linhas) w = Math.max(w, largura.applyAsInt(l));
        int larg = Math.min(maxima, w + MARGEM_ESQ + MARGEM_DIR);
        int alt = TOPO + ALTURA_ROTULO + (linhas.isEmpty() ? ALTURA_TEXTO
                : ALTURA_NOME + (linhas.size() - 1) * ALTURA_REGRA + ALTURA_TEXTO) + BASE;
        return new Cartao(rotulo, nome, linhas, larg, alt);
    }

    /** Quebra o texto por palavras; palavra maior que a linha fica sozinha nela. */
    static List<String> quebrar(String texto, ToIntFunction<String> largura, int max) {
        List<String> out = new ArrayList<>();
        for (String paragrafo : texto.split("\n")) {
            StringBuilder linha = new StringBuilder();
            for (String palavra : paragrafo.trim().split("\\s+")) {
                if (palavra.isEmpty()) continue;
                String tenta = linha.length() == 0 ? palavra : linha + " " + palavra;
                if (linha.length() > 0 && largura.applyAsInt(tenta) > max) {
                    out.add(linha.toString());
                    linha = new StringBuilder(palavra);
                } else {
                    linha = new StringBuilder(tenta);
                }
            }
            if (linha.length() > 0) out.add(linha.toString());
        }
        return out;
    }
}
