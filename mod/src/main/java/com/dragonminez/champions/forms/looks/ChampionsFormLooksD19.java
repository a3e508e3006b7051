/*
 * Redesigned looks for forms switched over to the D19 table, in the same Entry shape as the legacy
 * table. It holds five namekian superforms entries, tiers 4 through 8, plus new display names for
 * tiers 5 to 7. A static block indexes the entries by the same "gameRace/group/tier" key that
 * ChampionsFormLooks builds. ChampionsFormLooks consults get first for races that
 * ChampionsFormRedesign enables, and uses displayName only when the applied entry is this table's
 * own instance.
 */
package com.dragonminez.champions.forms.looks;

import com.dragonminez.champions.forms.looks.ChampionsFormLooks.Entry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Look de aparencia das formas reformuladas pela tabela D19. Equivalente a
 * {@link ChampionsFormLooksTable}; as ra&ccedil;as ainda n&atilde;o reformuladas seguem na
 * tabela legada, e a virada &eacute; por ra&ccedil;a, via ChampionsFormRedesign.
 */
public final class ChampionsFormLooksD19 {

    /** Origem da tabela. */
    public static final String SOURCE = "assets/dragonminez/forms/tabela_formas_d19.json";
    /** Paleta usada no tier 8. */
    public static final String PALETA_T8 = "Noite do Chamado (A, oficial: o dono escolheu em 05/11)";

    private ChampionsFormLooksD19() {
    }

    /**
     * Arguments follow the Entry component order. Every entry uses the namekian_buffed model, so
     * its mark is only written onto forms with that custom model. Each markColor is non-empty, so
     * none of these marks follows the skin. A hornHeight of 0 makes raceLooks keep the legacy horn
     * height. The tier 4 entry has empty eyes, so apply keeps the form's eye colors. Tier 8 is the
     * slot that reward looks up.
     */
    static final List<Entry> ENTRIES = List.of(
            // ===== Namek =====
            new Entry("namekian", "namekian", "superforms", "warriorwill", 4, "namekian_buffed",
                    "#4F9A49", "#3F7A3C", "#E28AA2",
                    "#5BA850", "", "#E28AA2", "#8FD46A",
                    false, "#E28AA2", -1, "#E28AA2",
                    1.08f, 0.98f, 1.06f, "",
                    "dragonminez:textures/entity/races/forms/marcas/namekian_dragao_4.png", "#FFFFFF", "#FFFFFF", "#8FD46A", 0.05, 0.0f),
            new Entry("namekian", "namekian", "superforms", "harmony", 5, "namekian_buffed",
                    "#8FC67D", "#6FA866", "#EBA9BC",
                    "#8FC67D", "#F2A93B", "#CFEFD9", "#6CCFBE",
                    false, "#CFEFD9", -1, "#CFEFD9",
                    0.96f, 1.05f, 0.96f, "",
                    "dragonminez:textures/entity/races/forms/marcas/namekian_dragao_5.png", "#FFFFFF", "#FFFFFF", "#6CCFBE", 0.05, 0.0f),
            new Entry("namekian", "namekian", "superforms", "awakening", 6, "namekian_buffed",
                    "#4C8A5E", "#355F44", "#C9849A",
                    "#4C8A5E", "#E8322E", "#E4D291", "#3FC48C",
                    true, "#F2C94C", -1, "#E4D291",
                    1.08f, 1.02f, 1.06f, "",
                    "dragonminez:textures/entity/races/forms/marcas/namekian_dragao_6.png", "#FFFFFF", "#FFFFFF", "#3FC48C", 0.05, 0.0f),
            new Entry("namekian", "namekian", "superforms", "namekianpeak", 7, "namekian_buffed",
                    "#6DB861", "#4E8A47", "#F08FB0",
                    "#6DB861", "#D81E1E", "#E3D2A2", "#2FB872",
                    true, "#DFF8E8", 1, "#A6F2C8",
                    1.12f, 1.04f, 1.10f, "",
                    "dragonminez:textures/entity/races/forms/marcas/namekian_dragao_7.png", "#FFFFFF", "#FFFFFF", "#2FB872", 0.05, 0.0f),
            new Entry("namekian", "namekian", "superforms", "ancestralguardian", 8, "namekian_buffed",
                    "#2F6C55", "#1D4838", "#2E3F86",
                    "#2F6C55", "#FFCB3D", "#EFC253", "#4A63EE",
                    true, "#FFD45C", 1, "#9DB0FF",
                    1.13f, 1.05f, 1.11f, "",
                    "dragonminez:textures/entity/races/forms/marcas/namekian_dragao_8.png", "#FFFFFF", "#FFFFFF", "#4A63EE", 0.05, 0.0f)
    );

    /**
     * Nomes das formas <b>renomeadas</b> pela tabela D19, por gameRace/grupo/tier.
     */
    static final Map<String, String> DISPLAY_NAMES = Map.ofEntries(
            Map.entry("namekian/superforms/5", "Harmonia da Serpente"),
            Map.entry("namekian/superforms/6", "Despertar do Drag\u00e3o"),
            Map.entry("namekian/superforms/7", "\u00c1pice do Drag\u00e3o")
    );

    /**
     * Entries keyed by "gameRace/group/tier" in table order, read-only once built.
     */
    private static final Map<String, Entry> BY_KEY;

    static {
        var m = new LinkedHashMap<String, Entry>();
        for (Entry e : ENTRIES) {
            // A duplicate key fails class initialization, so a key never silently replaces an
            // earlier entry.
            if (m.put(e.key(), e) != null) {
                throw new IllegalStateException("forma repetida na tabela D19: " + e.key());
            }
        }
        BY_KEY = Collections.unmodifiableMap(m);
    }

    public static List<Entry> all() {
        return ENTRIES;
    }

    /** Look da forma (gameRace/grupo/tier) na tabela D19, ou null se a forma n&atilde;o foi reformulada. */
    public static Entry get(String gameRace, String group, int tier) {
        // This key string must match the format ChampionsFormLooks.key builds, or the redesign
        // lookup and the identity check in apply both miss.
        return gameRace == null || group == null ? null : BY_KEY.get(gameRace + "/" + group + "/" + tier);
    }

    /** Nome novo da forma conforme a tabela D19, ou null quando ela n&atilde;o foi renomeada. */
    public static String displayName(String gameRace, String group, int tier) {
        // Tiers 4 and 8 have no entry here, so they return null and apply keeps the form's current
        // display name.
        return gameRace == null || group == null ? null : DISPLAY_NAMES.get(gameRace + "/" + group + "/" + tier);
    }
}
