package com.dragonminez.champions.regras;

import java.util.Locale;

/** Uma entrada do catálogo de habilidades da regra dos bots. {@code id} é a chave normalizada;
 * {@code nome} é o rótulo (ou chave de idioma, quando {@code nomeChave}); {@code categoria} é a aba. */
public record HabilidadeOpcao(String id, String nome, boolean nomeChave, byte categoria) {
    public static final byte CAT_ULTIMATE = 0;
    public static final byte CAT_KI = 1;
    public static final byte CAT_GOLPE = 2;
    public static final byte CAT_ESPECIAL = 3;

    public static final int MAX_ID = 64;
    public static final int MAX_NOME = 96;

    public HabilidadeOpcao {
        // Null becomes empty; trimming and Locale.ROOT lowercasing make the key independent of
        // case and default locale.
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // Truncation runs after trimming, so a 70-char id keeps its first 64 chars.
        if (id.length() > MAX_ID) id = id.substring(0, MAX_ID);
        // The name is capped at 96 chars but not trimmed.
        nome = nome == null ? "" : nome.length() > MAX_NOME ? nome.substring(0, MAX_NOME) : nome;
        // Any out-of-range category becomes CAT_ESPECIAL, so 7 or -1 is stored as 3.
        if (categoria < CAT_ULTIMATE || categoria > CAT_ESPECIAL) categoria = CAT_ESPECIAL;
    }

    /** Bit da categoria numa máscara de categorias. */
    public static int bit(byte categoria) {
        // Categories 0..3 give bits 1, 2, 4 and 8.
        return 1 << categoria;
    }

    /** Nome da categoria; valor desconhecido vira "personalizadas". */
    public static String nomeCategoria(byte categoria) {
        return switch (categoria) {
            case CAT_ULTIMATE -> "ultimate";
            case CAT_KI -> "ki";
            case CAT_GOLPE -> "golpe";
            // CAT_ESPECIAL falls here together with any unknown value.
            default -> "personalizadas";
        };
    }

    /** Inverso tolerante de {@link #nomeCategoria}; {@code -1} = nome desconhecido. */
    public static byte categoriaPorNome(String nome) {
        String n = nome == null ? "" : nome.trim().toLowerCase(Locale.ROOT);
        return switch (n) {
            case "ultimate", "ultimates" -> CAT_ULTIMATE;
            case "ki", "tecnicas_ki" -> CAT_KI;
            case "golpe", "golpes" -> CAT_GOLPE;
            case "personalizadas", "especial", "especiais" -> CAT_ESPECIAL;
            default -> -1;
        };
    }
}
