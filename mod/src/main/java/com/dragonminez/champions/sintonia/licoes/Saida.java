/*
 * Immutable output event pairing a Tipo with an optional key and two ints; the de factories set
 * the key to an empty string where omitted and both ints to 0.
 */
package com.dragonminez.champions.sintonia.licoes;

public record Saida(Tipo tipo, String chave, int a, int b) {
    public enum Tipo {
        LUTA,
        FALA,
        VIRADA,
        JANELA,
        JANELA_FIM,
        PROGRESSO,
        RACHOU,
        SELOU,
        MOVIMENTO,
        PRESSAO,
        DESFAZ_POSTURA,
        SUCESSO,
        FALHA
    }

    public static Saida de(Tipo tipo) {
        return new Saida(tipo, "", 0, 0);
    }

    public static Saida de(Tipo tipo, String chave) {
        return new Saida(tipo, chave, 0, 0);
    }
}
