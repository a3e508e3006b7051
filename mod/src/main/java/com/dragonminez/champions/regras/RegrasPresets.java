package com.dragonminez.champions.regras;

import java.util.List;

/**
 * Presets de combate — conjuntos de {@link RegrasDeCombate} fixos em código.
 */
public final class RegrasPresets {

    private RegrasPresets() {
    }

    /** Poder livre, teto 120, formas livres, uma ultimate por round, técnicas livres, voo em combate. */
    public static RegrasDeCombate duplasZ() {
        // Arguments are positional and must follow the RegrasDeCombate constructor order. This
        // preset and torneioDoPoder differ only in Voo and the final boolean.
        return new RegrasDeCombate(RegrasDeCombate.Poder.LIVRE, 120, RegrasDeCombate.Formas.LIVRES, 0, true,
                RegrasDeCombate.Ultimates.POR_ROUND, 1, List.of(), RegrasDeCombate.Tecnicas.LIVRES, List.of(),
                RegrasDeCombate.Voo.COMBATE, true, true, true, true, true, true, true, true, false, false, false);
    }

    /** Como {@link #duplasZ()}, mas com voo proibido e a última opção ligada. */
    public static RegrasDeCombate torneioDoPoder() {
        return new RegrasDeCombate(RegrasDeCombate.Poder.LIVRE, 120, RegrasDeCombate.Formas.LIVRES, 0, true,
                RegrasDeCombate.Ultimates.POR_ROUND, 1, List.of(), RegrasDeCombate.Tecnicas.LIVRES, List.of(),
                RegrasDeCombate.Voo.PROIBIDO, true, true, true, true, true, true, true, true, false, false, true);
    }
}
