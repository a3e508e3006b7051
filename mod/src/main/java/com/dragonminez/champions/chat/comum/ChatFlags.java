package com.dragonminez.champions.chat.comum;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * As funcionalidades extras do chat: {@link #novo} liga o conjunto e
 * {@link #extras} guarda um bit por funcionalidade.
 */
public record ChatFlags(boolean novo, int extras) {

    /** Menções. */
    public static final int MENCOES = 1;
    /** Respostas rápidas. */
    public static final int RESPOSTAS_RAPIDAS = 2;
    /** Item no chat. */
    public static final int ITEM_NO_CHAT = 4;
    /** Destaque de conquistas. */
    public static final int DESTAQUE_CONQUISTA = 8;
    /** Cor do clã. */
    public static final int COR_DO_CLA = 16;
    /** Menu de contexto na mensagem. */
    public static final int MENU_CONTEXTO = 32;
    /** Busca. */
    public static final int BUSCA = 64;
    /** Histórico. */
    public static final int HISTORICO = 128;
    /** Canal de comércio. */
    public static final int COMERCIO = 256;

    /** Os bits ligados por padrão: {@link #MENCOES} · {@link #DESTAQUE_CONQUISTA} ·
     *  {@link #MENU_CONTEXTO} · {@link #BUSCA} · {@link #HISTORICO} ·
     *  {@link #COMERCIO} (489). */
    public static final int PADRAO_EXTRAS = MENCOES | DESTAQUE_CONQUISTA | MENU_CONTEXTO
            | BUSCA | HISTORICO | COMERCIO;

    /** {@code novo} ligado com os bits padrão. */
    public static final ChatFlags PADRAO = new ChatFlags(true, PADRAO_EXTRAS);

    /** Chave ↔ bit de {@link #extras()}, na ordem de inserção. */
    public static final Map<String, Integer> CHAVES;

    static {
        // The LinkedHashMap keeps the keys in bit order for iteration, and the wrapper makes
        // CHAVES read-only.
        Map<String, Integer> m = new LinkedHashMap<>();
        m.put("mencoes", MENCOES);
        m.put("respostas_rapidas", RESPOSTAS_RAPIDAS);
        m.put("item_no_chat", ITEM_NO_CHAT);
        m.put("destaque_conquista", DESTAQUE_CONQUISTA);
        m.put("cor_do_cla", COR_DO_CLA);
        m.put("menu_contexto", MENU_CONTEXTO);
        m.put("busca", BUSCA);
        m.put("historico", HISTORICO);
        m.put("comercio", COMERCIO);
        CHAVES = Collections.unmodifiableMap(m);
    }

    /** Ativa só com {@link #novo} ligado e o bit presente em {@link #extras}. */
    public boolean tem(int bit) {
        // False whenever novo is off, whatever the bits. Bit 0 is never active.
        return novo && (extras & bit) != 0;
    }

    public ChatFlags com(int bit, boolean ligado) {
        // Returns a new value and leaves the receiver unchanged. Example: from PADRAO_EXTRAS
        // (489), com(ITEM_NO_CHAT, true) gives 493 and com(MENCOES, false) gives 488.
        return new ChatFlags(novo, ligado ? extras | bit : extras & ~bit);
    }

    public ChatFlags comNovo(boolean ligado) {
        return new ChatFlags(ligado, extras);
    }

    /** Bit pela chave; {@code null} se a chave for nula ou desconhecida. */
    public static Integer bit(String chave) {
        // Trims, lower-cases with Locale.ROOT and maps hyphens to underscores, so " Item-No-Chat "
        // gives ITEM_NO_CHAT (4).
        return chave == null ? null : CHAVES.get(chave.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_'));
    }
}
