package com.dragonminez.champions.torneio.servidor.partida;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.dragonminez.champions.torneio.servidor.TorneioChips;

import java.util.ArrayList;
import java.util.List;

/** Constrói os chips da regra para a prévia da partida. */
final class PartidaChips {

    /** Chave localizada do chip "morte súbita". */
    static final String MORTE_SUBITA = "torneio.partida.chip.morte_subita";

    /**
     * Static-only helper; it has no instances.
     */
    private PartidaChips() {}

    /** Chips na ordem apresentada, limitados a 32. */
    static List<RegraChip> de(RegrasDeCombate regras, boolean morteSubita) {
        List<RegraChip> chips = new ArrayList<>();
        if (morteSubita) {
            chips.add(new RegraChip(MORTE_SUBITA, (byte) 1, ""));
        }
        // Null rules fall back to LIVRE instead of failing.
        chips.addAll(TorneioChips.daRegra(regras == null ? RegrasDeCombate.LIVRE : regras));
        // The cap of 32 is applied after the sudden-death chip is put first, so that chip is never
        // cut. The returned list is unmodifiable either way.
        return chips.size() > 32
                ? List.copyOf(chips.subList(0, 32))
                : List.copyOf(chips);
    }
}
