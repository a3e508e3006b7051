/*
 * Maps race names to the entry screen's lineage key, emblem index and color through one fixed
 * table, and lists which races to show. Lookups accept a race id or its lineage key,
 * case-insensitively, with any dotted prefix removed. The race list and name text come from the
 * config and translation helpers.
 */
package com.dragonminez.champions.entrada.client.tela;

import com.dragonminez.common.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class EntradaRacas {
    private EntradaRacas() {}

    /** raca -> { id, linhagem, indice do emblema, cor }. Tolera chaves pt-BR. */
    private static final Object[][] T = {
            {"human","humano",0,0xFFF2C14E},{"saiyan","saiyajin",6,0xFFFFD23F},
            {"namekian","namek",4,0xFF3CCB7F},{"frostdemon","arcosiano",3,0xFFB266FF},
            {"bioandroid","bioandroide",2,0xFF8BE04A},{"majin","majin",5,0xFFFF8FC8},
            {"sphinxian","bills",8,0xFF9A6BFF},{"demon","demonio",9,0xFFE0233F},
            {"grays","jiren",7,0xFFFF4A2E}
    };
    public static final ResourceLocation EMBLEMAS = new ResourceLocation("dragonminez",
            "textures/gui/racial_tree/emblemas.png");
    /**
     * Null means not checked yet. Once set, the answer is kept in this static field for the rest
     * of the run.
     */
    private static Boolean temEmblemas;

    private static Object[] de(String raca) {
        String r = raca == null ? "" : raca.toLowerCase(Locale.ROOT);
        int i = r.lastIndexOf('.');
        // Everything up to the last dot is dropped, so "x.saiyan" matches the saiyan row.
        if (i >= 0) r = r.substring(i + 1);
        for (Object[] o : T) if (o[0].equals(r) || o[1].equals(r)) return o;
        return null;
    }

    /**
     * Unknown races fall back to the raw input, or -1 for the emblem and a fixed cyan for the
     * color.
     */
    public static String linhagem(String raca) { Object[] o = de(raca); return o == null ? raca : (String) o[1]; }
    public static int emblema(String raca) { Object[] o = de(raca); return o == null ? -1 : (int) o[2]; }
    public static int cor(String raca) { Object[] o = de(raca); return o == null ? 0xFF5FD8FF : (int) o[3]; }

    public static List<String> lista() {
        List<String> carregadas = new ArrayList<>(ConfigManager.getLoadedRaces());
        List<String> out = new ArrayList<>();
        // Loaded races that are in the table come first in table order, then the rest in load
        // order.
        for (Object[] o : T) if (carregadas.contains((String) o[0])) out.add((String) o[0]);
        for (String r : carregadas) if (!out.contains(r)) out.add(r);
        // At most 9 races are returned, and the result is then a view into the built list.
        return out.size() > 9 ? out.subList(0, 9) : out;
    }

    public static boolean emblemas() {
        if (temEmblemas == null)
            temEmblemas = Minecraft.m_91087_().m_91098_().m_213713_(EMBLEMAS).isPresent();
        return temEmblemas;
    }

    public static ResourceLocation atlas(String raca) {
        // The raw argument is used as the file name for races not in the table.
        return new ResourceLocation("dragonminez", "textures/gui/racial_tree/" + linhagem(raca) + ".png");
    }

    public static String nome(String raca) {
        return EntradaTextos.dmz("race.dragonminez." + raca);
    }

    public static String linhagemTexto(String chave) {
        // Returns null rather than a raw key when no translation exists.
        return EntradaTextos.existe(chave) ? EntradaTextos.dmz(chave) : null;
    }
}
