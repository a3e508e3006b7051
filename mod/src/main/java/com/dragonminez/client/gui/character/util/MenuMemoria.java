/*
 * Keeps static memory of the last tab used in each category and the last tab used overall, and
 * picks where to land next from it. registrar writes both, and paraCategoria and paraOV read them
 * back only if the remembered tab is still visible. limpar forgets everything.
 */
package com.dragonminez.client.gui.character.util;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class MenuMemoria {

    private MenuMemoria() {}

    private static final Map<MenuCategorias.Categoria, BaseMenuScreen.MenuTabId> ULTIMA = new EnumMap<>(MenuCategorias.Categoria.class);
    private static BaseMenuScreen.MenuTabId ultimaAba;

    public static void registrar(BaseMenuScreen.MenuTabId aba) {
        MenuCategorias.Categoria categoria = MenuCategorias.de(aba);
        // Tabs without a category leave both memories untouched.
        if (categoria == null) {
            return;
        }
        ULTIMA.put(categoria, aba);
        ultimaAba = aba;
    }

    public static BaseMenuScreen.MenuTabId paraCategoria(
            MenuCategorias.Categoria categoria, Predicate<BaseMenuScreen.MenuTabId> disponivel) {
        List<BaseMenuScreen.MenuTabId> visiveis = MenuCategorias.visiveis(categoria, disponivel);
        if (visiveis.isEmpty()) {
            return null;
        }
        BaseMenuScreen.MenuTabId lembrada = ULTIMA.get(categoria);
        // A remembered tab that is now hidden falls back to the first visible one.
        return (lembrada != null && visiveis.contains(lembrada)) ? lembrada : visiveis.get(0);
    }

    /**
     * Gives STATS when nothing was recorded or when the last tab is no longer visible in its
     * category.
     */
    public static BaseMenuScreen.MenuTabId paraOV(
            Predicate<BaseMenuScreen.MenuTabId> disponivel) {
        if (ultimaAba == null) {
            return BaseMenuScreen.MenuTabId.STATS;
        }
        MenuCategorias.Categoria categoria = MenuCategorias.de(ultimaAba);
        boolean valida = categoria != null
                && MenuCategorias.visiveis(categoria, disponivel).contains(ultimaAba);
        return valida ? ultimaAba : BaseMenuScreen.MenuTabId.STATS;
    }

    public static BaseMenuScreen.MenuTabId ultima() {
        return ultimaAba;
    }

    public static void limpar() {
        ULTIMA.clear();
        ultimaAba = null;
    }
}
