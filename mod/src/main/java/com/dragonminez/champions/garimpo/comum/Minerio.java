package com.dragonminez.champions.garimpo.comum;

import java.util.Locale;

/**
 * Os minérios do garimpo. {@link #id()} é o ordinal.
 */
public enum Minerio {
    /**
     * ferroEq scales amounts to iron. Here 3 iron plus 1 diamond is 3 + 10 = 13.
     */
    FERRO("ferro", "cc_shop_iron_ingot", 1, 0xD8D8D8),
    COBRE("cobre", "cc_shop_copper_ingot", 3, 0xD9824B),
    OURO("ouro", "cc_shop_gold_ingot", 4, 0xF5C542),
    REDSTONE("redstone", "cc_shop_redstone", 3, 0xE0322B),
    DIAMANTE("diamante", "cc_shop_diamond", 10, 0x6FF2F2),
    ESMERALDA("esmeralda", "cc_shop_emerald", 20, 0x3FE07A),
    CARVAO("carvao", "cc_shop_coal_block", 20, 0x3A3A3A);

    /**
     * A literal that must equal the number of constants (7). Nothing checks it against
     * values().length.
     */
    public static final int N = 7;

    /** Chave do minério (também sufixo da chave de tradução). */
    public final String chave;
    /** Item padrão do minério. */
    public final String itemPadrao;
    /** Valor relativo em ferro-equivalente (ferro = 1). */
    public final int ferroEq;
    /** Cor RGB. */
    public final int cor;

    private static final Minerio[] TODOS = values();

    Minerio(String chave, String itemPadrao, int ferroEq, int cor) {
        this.chave = chave;
        this.itemPadrao = itemPadrao;
        this.ferroEq = ferroEq;
        this.cor = cor;
    }

    public int id() {
        return ordinal();
    }

    public String lang() {
        return "garimpo.minerio." + chave;
    }

    public static Minerio de(int id) {
        // Returns null for an out-of-range id rather than a default constant.
        return id >= 0 && id < TODOS.length ? TODOS[id] : null;
    }

    /** Pela chave (sem espaços nas pontas, sem distinção de maiúsculas); null se não existe. */
    public static Minerio deChave(String chave) {
        if (chave == null) return null;
        // Locale.ROOT keeps lowercasing independent of the default locale. " Ouro " matches OURO.
        String c = chave.trim().toLowerCase(Locale.ROOT);
        for (Minerio m : TODOS) {
            if (m.chave.equals(c)) return m;
        }
        return null;
    }

    /** Cópia do vetor interno. */
    public static Minerio[] todos() {
        // Cloned so callers cannot change the cached array that de() and deChave() read.
        return TODOS.clone();
    }
}
