/*
 * Groups the menu tabs into five categories, each with an accent colour. It offers helpers over
 * that grouping: a tab's category, the tabs shown for a category, stepping between neighbours,
 * number-key shortcuts and a badge that totals pending items. Four tabs are conditional and appear
 * only when the caller's availability test accepts them.
 */
package com.dragonminez.client.gui.character.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class MenuCategorias {

    private MenuCategorias() {}

    public enum Categoria {
        /**
         * Declaration order matters: doAtalho maps keys 1 to 5 onto it, and each tab list keeps
         * its order in visiveis and vizinha.
         */
        PERSONAGEM(0xFFEBC568,
                BaseMenuScreen.MenuTabId.STATS, BaseMenuScreen.MenuTabId.ARTIFACTS,
                BaseMenuScreen.MenuTabId.ALMAS, BaseMenuScreen.MenuTabId.TITULOS),
        PODER(0xFF94CFE2,
                BaseMenuScreen.MenuTabId.SKILLS, BaseMenuScreen.MenuTabId.LINHAGEM,
                BaseMenuScreen.MenuTabId.ULTIMATES, BaseMenuScreen.MenuTabId.SINTONIA,
                BaseMenuScreen.MenuTabId.COMPENDIO),
        AVENTURA(0xFF92CBA8,
                BaseMenuScreen.MenuTabId.MISSIONS, BaseMenuScreen.MenuTabId.QUESTS,
                BaseMenuScreen.MenuTabId.MUNDO, BaseMenuScreen.MenuTabId.PARTY,
                BaseMenuScreen.MenuTabId.REALIDADES),
        ARENA(0xFFE9845C,
                BaseMenuScreen.MenuTabId.RANQUEADA, BaseMenuScreen.MenuTabId.TORNEIOS,
                BaseMenuScreen.MenuTabId.MINIGAMES),
        OPCOES(0xFFAABAC9,
                BaseMenuScreen.MenuTabId.CONFIG);

        public final int cor;
        private final List<BaseMenuScreen.MenuTabId> subs;

        Categoria(int cor, BaseMenuScreen.MenuTabId... subs) {
            this.cor = cor;
            // List.of gives an immutable list, so subs can be handed out directly.
            this.subs = List.of(subs);
        }

        public List<BaseMenuScreen.MenuTabId> subs() {
            return subs;
        }

        public String chave() {
            // Locale.ROOT keeps the lower-casing independent of the user's locale; PODER always
            // becomes dmz_menu_v.categoria.poder.
            return "dmz_menu_v.categoria." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Every category except OPCOES counts as main.
         */
        public boolean principal() {
            return this != OPCOES;
        }
    }

    /**
     * No tab is listed under two categories, so the first match is the only one; null and unlisted
     * tabs give null.
     */
    public static Categoria de(BaseMenuScreen.MenuTabId aba) {
        if (aba == null) {
            return null;
        }
        for (Categoria c : Categoria.values()) {
            if (c.subs.contains(aba)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Keeps declaration order. The predicate is asked only about conditional tabs, so the others
     * stay even if it would reject them. With MUNDO and REALIDADES rejected, AVENTURA yields
     * MISSIONS, QUESTS and PARTY.
     */
    public static List<BaseMenuScreen.MenuTabId> visiveis(
            Categoria categoria, Predicate<BaseMenuScreen.MenuTabId> disponivel) {
        List<BaseMenuScreen.MenuTabId> out = new ArrayList<>();
        for (BaseMenuScreen.MenuTabId aba : categoria.subs) {
            if (!condicional(aba) || disponivel.test(aba)) {
                out.add(aba);
            }
        }
        return out;
    }

    public static boolean condicional(BaseMenuScreen.MenuTabId aba) {
        return aba == BaseMenuScreen.MenuTabId.MUNDO
                || aba == BaseMenuScreen.MenuTabId.SINTONIA
                || aba == BaseMenuScreen.MenuTabId.RANQUEADA
                || aba == BaseMenuScreen.MenuTabId.REALIDADES;
    }

    /**
     * Maps TITULOS to STATS and LINHAGEM, ULTIMATES and COMPENDIO to SKILLS; any other tab comes
     * back as given.
     */
    public static BaseMenuScreen.MenuTabId abaDaBarraAntiga(BaseMenuScreen.MenuTabId aba) {
        if (aba == null) {
            return null;
        }
        return switch (aba) {
            case TITULOS -> BaseMenuScreen.MenuTabId.STATS;
            case LINHAGEM, ULTIMATES, COMPENDIO -> BaseMenuScreen.MenuTabId.SKILLS;
            default -> aba;
        };
    }

    public static String chaveRotulo(BaseMenuScreen.MenuTabId aba) {
        // aba must not be null.
        return "gui.dragonminez.hub." + aba.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Steps one place back or forward with wrap-around. In A, B, C, going back from A gives C,
     * since floorMod(-1, 3) is 2. A tab not in the list yields the first entry, and an empty list
     * returns atual.
     */
    public static BaseMenuScreen.MenuTabId vizinha(BaseMenuScreen.MenuTabId atual,
                                                   List<BaseMenuScreen.MenuTabId> subs, boolean anterior) {
        if (subs.isEmpty()) {
            return atual;
        }
        int i = subs.indexOf(atual);
        if (i < 0) {
            return subs.get(0);
        }
        int total = subs.size();
        return subs.get(Math.floorMod(i + (anterior ? -1 : 1), total));
    }

    public static Categoria doAtalho(int tecla) {
        Categoria[] valores = Categoria.values();
        // Keys outside 1 to the number of categories give null.
        return (tecla >= 1 && tecla <= valores.length) ? valores[tecla - 1] : null;
    }

    /**
     * soma totals pending items; urgente is set when a tab with a positive count is urgent.
     */
    public record Selo(int soma, boolean urgente) {}

    public static Selo selo(Categoria categoria,
                            Predicate<BaseMenuScreen.MenuTabId> disponivel,
                            ToIntFunction<BaseMenuScreen.MenuTabId> pendencias,
                            Predicate<BaseMenuScreen.MenuTabId> urgente) {
        int soma = 0;
        boolean achapa = false;
        for (BaseMenuScreen.MenuTabId sub : visiveis(categoria, disponivel)) {
            // Negative counts count as 0, and only visible tabs are summed.
            int n = Math.max(0, pendencias.applyAsInt(sub));
            soma += n;
            if (n > 0 && urgente.test(sub)) {
                achapa = true;
            }
        }
        return new Selo(soma, achapa);
    }
}
