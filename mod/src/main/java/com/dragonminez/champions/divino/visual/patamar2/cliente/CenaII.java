/*
 * Looks up scene definitions in DadosII by key, turning a null key into an empty string, and picks
 * the left or right side.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.visual.patamar2.logica.CenaIIDef;

public final class CenaII {

    private CenaII() {}

    public static CenaIIDef de(String chave) {
        return DadosII.cena(chave == null ? "" : chave);
    }

    public static CenaIIDef.Lado lado(String chave, boolean direito) {
        return de(chave).lado(direito);
    }
}
