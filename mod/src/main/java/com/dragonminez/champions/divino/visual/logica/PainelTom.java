package com.dragonminez.champions.divino.visual.logica;

/** Tom do texto de preço do painel; cada um vira uma cor da {@link PainelPaleta}. */
public enum PainelTom {
    ACENTO,
    NUCLEO,
    BOM,
    ALERTA,
    PERIGO,
    TEXTO,
    MUDO,
}
