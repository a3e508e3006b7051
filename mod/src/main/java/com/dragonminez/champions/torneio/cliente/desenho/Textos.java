package com.dragonminez.champions.torneio.cliente.desenho;

/**
 * Acesso a textos, separado de desenho para os motores de apresentacao poderem ser testados fora do
 * Minecraft.
 */
public interface Textos {

    String t(String chave, Object... args);

    boolean tem(String chave);

    /** A chave traduzida quando existe; o {@code padrao} quando nao. */
    default String ou(String chave, String padrao, Object... args) {
        // A null, empty or unknown key returns padrao. args are used only with a known key.
        return (chave == null || chave.isEmpty() || !tem(chave)) ? padrao : t(chave, args);
    }

    /** Idioma ativo do jogador, como {@code pt_br}. */
    default String idioma() {
        return "pt_br";
    }
}
